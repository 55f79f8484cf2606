/*
 * Posts one Meal to the server as a session command. isPost selects POST, and addPostParameters
 * serializes the meal to XML and sends it as the single form field meal. The server's reply is
 * parsed into a MealResponse. The meal given to the constructor is held until the post body is
 * built.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.Meal;
import com.fennotor.android.display.api.MealResponse;
import com.fennotor.android.display.api.MealResponseParser;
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
 * Saves meals to the server.
 *
 */
public class SaveMealCommand extends SessionCommand<MealResponse> {
    private static final String PATTERN = "/api/v1/meal";
    private static final Logger logger = Logger.getInstance(SaveMealCommand.class);
    private Meal meal;

    public SaveMealCommand(Meal meal) {
        this.meal = meal;
    }

    @Override
    public String getCommandName() {
        return "SaveMealCommand";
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
        // The initial buffer holds 8 * 1024 = 8192 characters and expands when a larger meal needs
        // more room.
        Writer writer = new StringWriter(8 * 1024);
        logger.d("Serializing meal");
        // Serialization happens in full before the form is built; any exception it throws leaves
        // this method through the throws clause.
        meal.toXML(writer);
        String serialized = writer.toString();
        
        // Sized for one entry, since only the meal field is sent.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        // The whole XML text travels as this one value, and it is URL-encoded along with the rest
        // of the form.
        nameValuePairs.add(new BasicNameValuePair("meal", serialized));
        // The form is encoded as UTF-8, the same encoding used at login.
        HttpEntity httpEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        httpPost.setEntity(httpEntity);
    }


    @Override
    protected MealResponseParser getParser() {
        return new MealResponseParser();
    }

}
