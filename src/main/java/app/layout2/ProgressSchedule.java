/*
 * Maps a progress value linearly onto the base class's threshold and slack: progress 1 gives 0.02
 * for both, progress 0 gives 0.5 and 0.2.
 */
package app.layout2;

class ProgressSchedule extends ConvergenceCriteria {
	private double progress;

	public ProgressSchedule() {
		this.setMaxWeight(Long.MAX_VALUE);
		this.setProgress(1.0);
	}

	public double getProgress() {
		return this.progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
		this.applyProgress(progress);
	}

	/**
	 * Example: progress 0.5 gives threshold 0.5 - 0.48 * 0.5 = 0.26 and slack 0.2 - 0.18 * 0.5 =
	 * 0.11.
	 */
	private void applyProgress(double progress) {
		double minThreshold = 0.02;
		double maxThreshold = 0.5;
		this.setThreshold(maxThreshold - (maxThreshold - minThreshold) * progress);
		double minSlack = 0.02;
		double maxSlack = 0.2;
		this.setSlack(maxSlack - (maxSlack - minSlack) * progress);
	}
}
