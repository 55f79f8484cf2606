/*
 * Posts one Food to the server as a session command. isPost makes the base class send a POST, and
 * addPostParameters fills its body with the food's XML, carried in a single form field named food.
 * The reply is parsed into a FoodResponse. The food given to the constructor is kept until the
 * post is built.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.Food;
import com.fennotor.android.display.api.FoodResponse;
import com.fennotor.android.display.api.FoodResponseParser;
import com.fennotor.android.utils.Logger;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Saves foods to the server.
 *
 */
public class SaveFoodCommand extends SessionCommand<FoodResponse> {
    private static final String PATTERN = "/api/v1/food";
    private static final Logger logger = Logger.getInstance(SaveFoodCommand.class);
    private Food food;

    public SaveFoodCommand(Food food) {
        this.food = food;
    }

    @Override
    public String getCommandName() {
        return "SaveFoodCommand";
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
        // The writer starts with room for 8 * 1024 = 8192 characters and grows if the XML is
        // longer.
        Writer writer = new StringWriter(8 * 1024);
        logger.d("Serializing meal");
        // The whole food is serialized into the writer before any form is built; an exception here
        // propagates out of this method through its throws clause.
        food.toXML(writer);
        String serialized = writer.toString();
        
        // Capacity 1 because the form carries exactly one field.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        // The full XML document is one form value, so the server must read it from the food field.
        nameValuePairs.add(new BasicNameValuePair("food", serialized));
        // The form is encoded as UTF-8, the same as the encoding used at login.
        HttpEntity httpEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        httpPost.setEntity(httpEntity);
    }


    @Override
    protected FoodResponseParser getParser() {
        return new FoodResponseParser();
    }

}
