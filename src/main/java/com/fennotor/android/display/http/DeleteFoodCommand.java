/*
 * Deletes one custom food by posting its id as a form field to a fixed session-based endpoint.
 * DeleteFoodResponseParser reads the result.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.DeleteFoodResponse;
import com.fennotor.android.display.api.DeleteFoodResponseParser;
import com.fennotor.android.display.api.Food;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * A command for deleting a custom entered food.
 */
public class DeleteFoodCommand extends SessionCommand<DeleteFoodResponse> {
    private static final String PATTERN = "/api/v1/food/delete";
    private String foodId;

    public DeleteFoodCommand(Food food) {
        // Only the id is kept, as decimal text (id 42 becomes "42"); a null food throws here when
        // the command is built.
        this.foodId = Long.toString(food.getId());
    }

    @Override
    public String getCommandName() {
        return "DeleteFoodCommand";
    }

    @Override
    protected String getApiPattern() {
        return PATTERN;
    }
    
    @Override
    protected boolean isPost() {
        return true;
    }

    @Override
    protected void addPostParameters(HttpPost httpPost) throws Exception {
        List<NameValuePair> nameValueList = new ArrayList<NameValuePair>(1);
        nameValueList.add(new BasicNameValuePair("foodId", this.foodId));
        HttpEntity entity = new UrlEncodedFormEntity(nameValueList);
        httpPost.setEntity(entity);
    }

    @Override
    protected DeleteFoodResponseParser getParser() {
        return new DeleteFoodResponseParser();
    }
}
