package com.fennotor.android.display.api;

/**
 * One minute of a day's burn: energy, METs, intensity, where the value came from and whether the
 * armband was off the arm.
 */
public class BurnMinute {

	public enum Source {
		ARMBAND, MANUAL, ESTIMATE, NOT_TRACKED;

		/**
		 * Returns null for a null or unknown code.
		 */
		public static Source fromCode(String code) {
			for (Source source : values()) {
				if (source.name().equals(code)) {
					return source;
				}
			}
			// Matches the exact, case-sensitive enum name only.
			return null;
		}
	}

	private float energy;
	private float mets;
	private Intensity intensity;
	/**
	 * Null when the source code is missing or is not a Source name.
	 */
	private Source source;
	/**
	 * False when the JSON has no offArm value.
	 */
	private boolean offArm;

	public float getEnergy() {
		return energy;
	}

	public void setEnergy(float energy) {
		this.energy = energy;
	}

	public float getMets() {
		return mets;
	}

	public void setMets(float mets) {
		this.mets = mets;
	}

	public Intensity getIntenisity() {
		return intensity;
	}

	public void setIntensity(Intensity intensity) {
		this.intensity = intensity;
	}

	public Source getSource() {
		return source;
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public boolean isOffArm() {
		return offArm;
	}

	public void setOffArm(boolean offArm) {
		this.offArm = offArm;
	}
}
