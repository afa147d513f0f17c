/*
 * Holds the survey name and seven flags for one upload; every field is final, so the choice can't
 * change once the object exists.
 */
package quabedex.base.upload;

/**
 * What a survey upload packs besides the script.
 */
public final class UploadOptions {

	public final String survey;
	public final boolean text, gtcFolder, datasets, quota, ids, configs, counter;

	public UploadOptions(String survey, boolean text, boolean gtcFolder, boolean datasets, boolean quota,
			boolean ids, boolean configs, boolean counter) {
		this.survey = survey;
		this.text = text;
		this.gtcFolder = gtcFolder;
		this.datasets = datasets;
		this.quota = quota;
		this.ids = ids;
		this.configs = configs;
		this.counter = counter;
	}

	/**
	 * True only when all seven flags are false; setting just counter already gives false, and the
	 * survey name plays no part.
	 */
	public boolean isEmpty() {
		return !(text || gtcFolder || datasets || quota || ids || configs || counter);
	}
}
