/*
 * Reports data volume and event counts of a running process to a CBP agent over HTTP. The
 * constructor loads agent settings, authorizes the execution with the first agent that accepts it
 * and points a metrics sender at that agent. listen then starts a daemon thread that wakes once
 * per interval and sends counters. Successful authorizations and counter sends both refresh
 * lastContact, which validateGracePeriod compares with the agent's grace period.
 * startListenIfNotStarted creates one instance per VM, and its shutdown hook or
 * announceServiceShutdown stops it.
 */
package org.talend.metrics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.OptionalLong;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.metrics.CBPAuthResponse.CBPAuthStatus;

public class CBPClient implements ICBPClient{

    private static final Logger log = LoggerFactory.getLogger(CBPClient.class);

    /**
     * ISO-8601 style timestamp with milliseconds and a zone offset such as +02:00, or Z for UTC.
     */
    private static final String SDF = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    /**
     * Connect and read timeout in milliseconds for every HTTP sender made here.
     */
    private static final int DEFAULT_TIMEOUT = 5000;
    /**
     * Name-based UUID of this VM, sent as jobExecutionId in every metrics body.
     */
    private String jobExecutionId;

    /**
     * Task execution id from the system property, else the same UUID as jobExecutionId; stays null
     * when the client is not remote.
     */
    private String executionId;
    /**
     * Stays null unless an agent authorized the execution; sendBDData skips its send while it is
     * null.
     */
    private HttpSender metricsSender;
    private String authUrl;
    // from the last AUTHORIZED answer; null while unknown
    private volatile Long gracePeriod;
    // last AUTHORIZED answer or counter send that went through
    private volatile long lastContact;
    /**
     * Milliseconds between sends: one day by default, overridable from the config file.
     */
    private long interval;
    /**
     * When true, agent setup failures throw and send failures are logged; when false they are
     * dropped.
     */
    private final boolean enableCBP;
    
    /**
     * Volatile so the sender thread sees the flag that stopListen sets.
     */
    private volatile boolean stop;
    
    private Thread threadOfCBP;
    
    /**
     * Created only by startListenIfNotStarted, under the class lock.
     */
    private static CBPClient service;
    
    /**
     * False keeps the client local: no config file is read, no agent is contacted and no metrics
     * go out.
     */
    private boolean remote;

    /**
     * Creates and starts the singleton at most once; later calls do nothing. Nothing is created
     * unless the talendagent.enable system property is true, and a remote, enabled setup with no
     * config location fails at once.
     */
    public static synchronized void startListenIfNotStarted(boolean enableCBP, boolean remote){
        if(service==null){
            boolean withTalendAgent = Boolean.getBoolean("talendagent.enable");
            
            String cbpAgentConfigFileLocation = getCBPAgentConfigFile();
            if (!withTalendAgent) {
                return;
            }
            if(enableCBP && remote && cbpAgentConfigFileLocation == null){
                throw new RuntimeException("no CBP server setting");
            }
            // If the constructor throws, service stays null, so a later call tries again.
            service = new CBPClient(enableCBP, remote);
            service.listen();
            // At VM exit this stops the sender thread and the HTTP sender, letting one last
            // counter batch go out.
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    service.stopListen();
                }
            }));
        }
    }
    
    /**
     * Null until startListenIfNotStarted has created the client.
     */
    public static synchronized CBPClient getInstanceForCurrentVM() {
    	return service;
    }
    
    /**
     * Adds -D<task execution id property>=<id>, so a command launched with these lines carries the
     * same execution id, which the constructor reads back. Nothing is added without a client or an
     * id.
     */
    public static void setExecutionIdIfNeed(List<String> commandLines){
        if(service == null){
            return;
        }
        if(service.executionId==null){
            return;
        }
        commandLines.add(new StringBuilder(50).append("-D").append(Constants.TASK_EXECUTION_ID).append("=").append(service.executionId).toString());
    }
    
    /**
     * Local clients stop after setting the ids; remote ones read the agent config file and must
     * find an agent that authorizes them.
     */
    private CBPClient(boolean enableCBP, boolean remote){
        this.enableCBP = enableCBP;
        this.interval = 86400000l;
        this.remote = remote;
        this.jobExecutionId = getPid();
        if(!this.remote){
            return;
        }
        try{
            String cbpAgentConfigFileLocation = getCBPAgentConfigFile();

            Properties properties = new Properties();
            // get the file and set the stream
            try (FileInputStream fis = new FileInputStream(cbpAgentConfigFileLocation)) {
                properties.load(fis);
            }
            setInterval(properties);

            // An id passed down through setExecutionIdIfNeed takes precedence over this VM's own
            // UUID.
            String currentExecutionId = System.getProperty(Constants.TASK_EXECUTION_ID);
            if(currentExecutionId!=null){
                executionId = currentExecutionId;
            }else{
                executionId = getPid();
            }

            // Agents are tried in AgentConfig's order, https first. The first one that authorizes
            // the execution gets the metrics, and later authorize calls.
            StringBuilder failures = new StringBuilder();
            for (AgentConfig agent : AgentConfig.getAgentList(properties)) {
                try {
                    // An agent that fails the check is recorded and skipped, not fatal.
                    AgentConfigCheck.checkAgentConfig(agent);
                } catch (RuntimeException e) {
                    failures.append(' ').append(e.getMessage()).append(';');
                    continue;
                }
                // authorize reads authUrl, so it must be set before the call.
                authUrl = buildUrl(agent.authProto, agent.authHost, agent.authPort, agent.authPath);
                // Probe call with only the execution id; on success it also records the agent's
                // grace period and lastContact.
                CBPAuthStatus status = authorize(null, executionId, null, null, null, null, false, null).isAuthorized();
                if (status != CBPAuthStatus.AUTHORIZED) {
                    failures.append(' ').append(authUrl).append(' ').append(status).append(';');
                    continue;
                }
                metricsSender = new HttpSender();
                metricsSender.setConnectTimeout(DEFAULT_TIMEOUT);
                metricsSender.setReadTimeout(DEFAULT_TIMEOUT);
                metricsSender.setUrl(buildUrl(agent.metricsProto, agent.metricsHost, agent.metricsPort, agent.metricsPath, "/cbp/",executionId));
                metricsSender.start();
                break;
            }
            if (metricsSender == null) {
                throw new IOException("no CBP agent authorized execution " + executionId + ":" + failures);
            }
        }
        catch (Exception e) {
            // Without enableCBP, setup failures are swallowed and metricsSender may stay null.
            if(enableCBP){
                throw new RuntimeException("fail to connect to CBP agent server", e);
            }
        }
    }
    /**
     * The property is in seconds: "60" gives 60000 ms; zero, negative or unparsable values keep
     * the current interval.
     */
    private void setInterval(Properties properties) {
        String interval = properties.getProperty(Constants.SEND_METRICS_INTERVAL);
        if(interval!=null) {
            try {
                long value = 1000 * Long.parseLong(interval);
                if(value > 0){
                    this.interval = value;
                }
            }catch (Exception e){
            }
        }
    }

    /**
     * executionId always comes first; heartbeat false is omitted rather than sent as false.
     */
    private static String buildAuthBody(String projectId, String executionId, String certificate, String metricToken,
            Boolean enableEncryption, String authorizationToken, boolean heartbeat, Long gracePeriod) {
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"executionId\" : \"").append(executionId).append("\"");
        // The other arguments are sent only when set.
        appendField(json, "projectId", projectId);
        appendField(json, "certificate", certificate);
        appendField(json, "metricToken", metricToken);
        appendField(json, "enableEncryption", enableEncryption);
        appendField(json, "authorizationToken", authorizationToken);
        appendField(json, "heartbeat", heartbeat ? Boolean.TRUE : null);
        appendField(json, "gracePeriod", gracePeriod);
        json.append("}");
        return json.toString();
    }

    /**
     * Strings are quoted, other non-null values are written raw and nulls are skipped: gracePeriod
     * 30000 becomes , "gracePeriod" : 30000.
     */
    private static void appendField(StringBuilder json, String name, Object value) {
        if (value instanceof String) {
            json.append(", \"").append(name).append("\" : \"").append(value).append("\"");
        } else if (value != null) {
            json.append(", \"").append(name).append("\" : ").append(value);
        }
    }

    /**
     * Reads a string or whole-number field of the agent's flat JSON answer; null when absent.
     */
    private static String jsonField(String json, String name) {
        // Takes the first occurrence of the name followed by a quoted string or an optional minus
        // and digits, so for {"gracePeriod": 30000} group 2 gives "30000"; booleans are not read.
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    /**
     * AUTHORIZED on a 2xx answer, UNAUTHORIZED on 401 or 403, UNREACHABLE when no answer came,
     * ERROR otherwise.
     */
    @Deprecated
    @Override
    public CBPAuthResponse authorize(String projectId, String executionId, String certificate, String metricToken,
            Boolean enableEncryption, String authorizationToken, boolean heartbeat, Long gracePeriod) {
        // A fresh sender for each call, bounded by the default timeouts and stopped in finally.
        HttpSender authSender = new HttpSender();
        authSender.setConnectTimeout(DEFAULT_TIMEOUT);
        authSender.setReadTimeout(DEFAULT_TIMEOUT);
        authSender.setUrl(authUrl);
        try {
            authSender.start();
            String answer = authSender.execute(buildAuthBody(projectId, executionId, certificate, metricToken,
                    enableEncryption, authorizationToken, heartbeat, gracePeriod));
            // An absent gracePeriod leaves the stored period null, which turns the grace check
            // off; digits beyond long range throw and end up as ERROR.
            String grace = jsonField(answer, "gracePeriod");
            CBPAuthResponse response = new CBPAuthResponse(CBPAuthStatus.AUTHORIZED, executionId,
                    jsonField(answer, "authorizationToken"), jsonField(answer, "metricsCertificate"),
                    grace == null ? null : Long.valueOf(grace));
            this.gracePeriod = response.getGracePeriod();
            this.lastContact = System.currentTimeMillis();
            return response;
        } catch (Exception e) {
            log.debug("CBP authorization failed", e);
            // Example: 403 gives UNAUTHORIZED, 500 gives ERROR, and a negative status with an
            // IOException other than MalformedURLException gives UNREACHABLE. A failure leaves
            // gracePeriod and lastContact unchanged.
            int status = authSender.getStatus();
            CBPAuthStatus result = CBPAuthStatus.ERROR;
            if (status == 401 || status == 403) {
                result = CBPAuthStatus.UNAUTHORIZED;
            } else if (status < 0 && e instanceof IOException && !(e instanceof MalformedURLException)) {
                result = CBPAuthStatus.UNREACHABLE;
            }
            return new CBPAuthResponse(result, executionId, null, null, null);
        } finally {
            authSender.stop();
        }
    }

    /**
     * False once the agent has not been reached for longer than its grace period.
     */
    @Override
    public boolean validateGracePeriod() {
        // Read once, so a concurrent authorize cannot change it between the null check and the
        // comparison. Example: grace 60000 with last contact 45000 ms ago gives true; 70000 ms ago
        // gives false.
        Long grace = gracePeriod;
        return grace == null || System.currentTimeMillis() - lastContact < grace;
    }

    @Override
    public boolean isServiceShutdownInProgress() {
        return stop;
    }

    @Override
    public void announceServiceShutdown() {
        // Logs the grace period, then stops the sender thread and the HTTP sender.
        log.error("no contact with the CBP agent for longer than its grace period of {} ms, stopping", gracePeriod);
        stopListen();
    }

    /**
     * The system property wins over the environment variable; getenv can throw SecurityException,
     * which is swallowed; the result is null when neither is set.
     */
    private static String getCBPAgentConfigFile() {
        String cbpAgentConfigFileLocation = System.getProperty(Constants.AGENT_CONFIG);
        if (cbpAgentConfigFileLocation == null) {
            try{
                cbpAgentConfigFileLocation = System.getenv(Constants.AGENT_CONFIG_ENV);
            }catch(Exception e){ }
        }
        return cbpAgentConfigFileLocation;
    }

    private String buildUrl(String proto, String host, String port, String path, String ... more){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(proto).append("://").append(host).append(":").append(port).append(path);
        if(more != null && more.length > 0){
            for(String info : more){
                stringBuilder.append(info);
            }
        }
        return stringBuilder.toString();
    }
    
    /**
     * Sends only a byte count for this client's ids, and only when remote with an authorized
     * agent; failures never propagate.
     */
    public void sendBDData(Long byteReadValue){
        if(metricsSender == null){
            return;
        }
        log.debug("data volume info : " + byteReadValue);
        try {
        	if(remote) {
		        String body = buildBDBody(byteReadValue);
		        metricsSender.execute(body);
        	}
        } catch (Exception e) {
            if(enableCBP){
                log.debug("send CBP info fail",e);
            }
        }
    }

    /**
     * Hands this client and both ids to DataReadTracker; any exception is logged only under
     * enableCBP.
     */
    public void sendData(){
        try {
            DataReadTracker.sendCounter(this, executionId, jobExecutionId);
        } catch (Exception e) {
            if(enableCBP){
                log.debug("send CBP info fail",e);
            }
        }
    }

    //appint
    public void sendAPPINTData(){
        try {
            DataReadTracker.sendCounter(this, executionId, jobExecutionId);
        } catch (Exception e) {
            if(enableCBP){
                log.info("send APPINT event count info fail", e);
            }
        }

    }

    /**
     * Name-based UUID of the runtime MXBean name, so the same name always yields the same id.
     */
    private static String getPid(){
        RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
        String processName = mx.getName();
        try{
            return UUID.nameUUIDFromBytes(processName.getBytes("UTF8")).toString();
        }catch (UnsupportedEncodingException e) {
            return null;
        }

    }

    /**
     * Returns true only when the body was sent; success refreshes lastContact for
     * validateGracePeriod, failure leaves it.
     */
    public boolean sendCounter(String executionId, String jobExecutionId, long dataReadCounter, OptionalLong eventCounter) {
        log.debug("data volume info : {} , event : {} ", DataReadTracker.getDataCounters() , eventCounter );
        String body = buildBody(dataReadCounter, executionId, jobExecutionId, eventCounter);
        try {
            metricsSender.execute(body);
            lastContact = System.currentTimeMillis();
            return true;
        } catch (Exception e) {
            if(enableCBP){
                log.debug("send counter info fail",e);
            }
        }
        return false;
    }

    private static String buildBody(long totalVolume,String executionId,String jobExecutionId
            , OptionalLong eventCounter) {
        StringBuilder json = new StringBuilder();
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        SimpleDateFormat sdf = new SimpleDateFormat(SDF);
        json.append("{ ");
        json.append("\"type\" : \"cbp\", \"typeVersion\" : \"1\", \"executionId\" : \"").append(executionId).append("\", ");
        json.append("\"batchNumber\" : 1, ");
        json.append("\"timestamp\" : \"").append(sdf.format(new Date())).append("\", ");
        json.append("\"jobExecutionId\" : \"").append(jobExecutionId).append("\", ");
        json.append("\"metrics\" : [");
        json.append("{ \"name\" : \"inputBytes\", \"volume\" : ").append(totalVolume).append("}");
        // Example: 1024 bytes and 5 events give two entries, inputBytes 1024 and eventCount 5;
        // without an event count only inputBytes is sent.
        if(eventCounter.isPresent()){
            json.append(",{ \"name\" : \"eventCount\", \"volume\" : ").append(eventCounter.getAsLong()).append("}");
        }
        json.append("]");
        json.append("}");
        return json.toString();
    }

    /**
     * Same layout as buildBody with only the inputBytes entry and this client's ids; a null volume
     * is written as null.
     */
    private String buildBDBody(Long totalVolume) {
        StringBuilder json = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat(SDF);
        json.append("{ ");
        json.append("\"type\" : \"cbp\", \"typeVersion\" : \"1\", \"executionId\" : \"").append(executionId).append("\", ");
        json.append("\"batchNumber\" : 1, ");
        json.append("\"timestamp\" : \"").append(sdf.format(new Date())).append("\", ");
        json.append("\"jobExecutionId\" : \"").append(jobExecutionId).append("\", ");
        json.append("\"metrics\" : [");
        json.append("{ \"name\" : \"inputBytes\", \"volume\" : ").append(totalVolume).append("}");
        json.append("]");
        json.append("}");
        return json.toString();
    }
    
    /**
     * Order matters: set stop, wake the waiting thread, wait for its last send, then close the
     * sender it uses.
     */
    private void stopListen() {
        this.stop = true;
    	synchronized (this) {
    		notify();
    	}
    	// Lets the woken sender thread make its last send before the sender stops.
    	if(threadOfCBP != Thread.currentThread()) {
    		try {
    			threadOfCBP.join();
    		} catch (InterruptedException e) {
    			//ignore
    		}
    	}
    	if(remote && metricsSender != null) {
    		metricsSender.stop();
    	}
        
    }
    
    /**
     * Starts the sender thread; call it once, after the constructor has set the interval.
     */
    private void listen() {
        threadOfCBP = new Thread(new Runnable() {
            
            public void run() {
                // The lock and wait are on the client, which stopListen notifies.
                synchronized(CBPClient.this) {
                    // The lock is released only inside wait, so stopListen's notify cannot be lost
                    // while a send runs; a stop set during a send ends the loop at this check.
                    while(!stop) {
                        try {
							// The first send happens only after a full interval, or when
							// stopListen wakes the thread for a last one. An interrupt
							// skips that send, and the loop keeps going.
							CBPClient.this.wait(interval);
		                    sendData();
						} catch (InterruptedException e) {
							//ignore
						}
                    }
                }
            }
        });
        // Daemon, so this thread alone does not keep the VM running; the shutdown hook drives the
        // final send.
        threadOfCBP.setDaemon(true);
        threadOfCBP.start();
    }
    
}
