package com.fennotor.android.display.api;

public class StepResponse extends BaseResponse {
	
	// Used to prevent null pointer / npe and provide default values
	public static StepResponse NULLRESPONSE = initEmptyResponse();

	private StepData stepData;

	public StepData getStepData() {
		return stepData;
	}

	public void setStepData(StepData stepData) {
		this.stepData = stepData;
	}
	
	private static StepResponse initEmptyResponse() {
		StepResponse response = new StepResponse();
		response.setStepData(new StepData());
		return response;
	}
}
