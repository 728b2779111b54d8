package org.talend.metrics;

/**
 * Counter key made from a job and a component. It is used while no MetricIdentifier is set on the
 * thread.
 */
public final class ComponentId implements IMetricIdentifier {

	private final String job;
	private final String component;

	/**
	 * Instantiates the new {@link ComponentId}.
	 *
	 * @param job       the job
	 * @param component the component
	 */
	public ComponentId(final String job, final String component) {
		this.job = job;
		this.component = component;
	}

	/**
	 * Returns the job.
	 *
	 * @return the job
	 */
	public String getJob() {
		return job;
	}

	/**
	 * Returns the component.
	 *
	 * @return the component
	 */
	public String getComponent() {
		return component;
	}

	/**
	 * Both fields must be non-null, because hashCode and equals dereference them.
	 */
	@Override
	public int hashCode() {
		return this.job.hashCode() + 31 * this.component.hashCode();
	}

	@Override
	public boolean equals(final Object other) {
		if (other == null) {
			return false;
		}
		if (this == other) {
			return true;
		}
		if (other instanceof ComponentId) {
			final ComponentId o = (ComponentId) other;
			return this.job.equals(o.job) && this.component.equals(o.component);
		}
		return false;
	}

	@Override
	public String toString() {
		// Formats as "job:component", e.g. "j1:tFileInput_1".
		return this.job + ":" + this.component;
	}

}
