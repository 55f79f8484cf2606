package com.fennotor.android.display.api;

/**
 * The answer to a custom food delete: its status only.
 */
public class DeleteFoodResponse extends BaseResponse {

	/**
	 * Root element name. The parser matches its own copy of this literal.
	 */
	public static final String TAG_NAME = "delete-food-resp";
}
