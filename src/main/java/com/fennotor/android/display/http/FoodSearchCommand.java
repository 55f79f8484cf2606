/*
 * Searches foods by name one page at a time. getParameters sends the URL-encoded search text, the
 * caller's start index and a fixed page size of 50, and FoodSearchResponseParser reads the
 * results.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.FoodSearchResponse;
import com.fennotor.android.display.api.FoodSearchResponseParser;
import com.fennotor.android.utils.Logger;

import java.net.URLEncoder;

/**
 * A command for searching foods by name.
 */
public class FoodSearchCommand extends SessionCommand<FoodSearchResponse> {
    private static final int RESULT_SIZE = 50;
    private String searchString;
    private int index;
    private static final String PATTERN = "/api/v1/food/search";
    
    private static final Logger logger = Logger.getInstance(FoodSearchCommand.class);
    
    public FoodSearchCommand(String searchString, int index) {
        this.searchString = searchString;
        this.index = index;
    }
    
    @Override
    public String getCommandName() {
        return "FoodSearchCommand";
    }

    @Override
    protected String getApiPattern() {
        return PATTERN;
    }
    
    @Override
    protected String getParameters() {
        // Unencoded fallback, returned if encoding throws; a null search string makes encode
        // throw, so the literal text null is sent.
        String params = "?searchString=" + searchString + "&startIndex=" + index + "&resultSize=" + RESULT_SIZE;
        try {
            // The field is overwritten with the encoded text; for example, "apple pie" at index 0
            // yields ?searchString=apple+pie&startIndex=0&resultSize=50.
            String encodedString = URLEncoder.encode(searchString, "UTF-8");
            searchString = encodedString;
            params = "?searchString=" + searchString + "&startIndex=" + index + "&resultSize=" + RESULT_SIZE;

        } catch (Exception e) {
            logger.w(e, "Search Command Encode");
        }
        return params;
    }
    
    protected FoodSearchResponseParser getParser() {
        return new FoodSearchResponseParser();
    }
}
