package com.fennotor.android.display.api;

public class BurnResponse extends BaseResponse {

	// Used to prevent null pointer / npe and provide default values
	public static BurnResponse NULLRESPONSE = initEmptyResponse();

	private BurnData burnData;

	public BurnData getBurnData() {
		return burnData;
	}

	public void setBurnData(BurnData burnData) {
		this.burnData = burnData;
	}

	/**
	 * The status stays null, so NULLRESPONSE counts as success, with zero totals and no minutes.
	 * It is one shared, mutable instance.
	 */
	private static BurnResponse initEmptyResponse() {
		BurnResponse response = new BurnResponse();
		response.setBurnData(new BurnData());
		return response;
	}
}
