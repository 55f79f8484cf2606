/*
 * Fetches the user profile from a fixed path whose pattern has no format specifiers, so formatting
 * leaves it unchanged. The JSON body is parsed into a User by a new UserResponseParser.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.ResponseParser;
import com.fennotor.android.display.api.UserResponseParser;
import com.fennotor.android.display.data.model.User;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Retrieves the user's profile info from the mashery api server.
 *
 */
public class UserCommand extends MasheryCommand<User> {

    /** {@inheritDoc} */
    @Override
    protected String getApiPattern() {
        return "/v2/user/info";
    }

    /** {@inheritDoc} */
    @Override
    protected ResponseParser<User> getParser() {
        return new UserResponseParser();
    }

    @Override
    protected Header[] getAllHeaders() {
        return new Header[]{new BasicHeader("Accept", "application/json")};
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandName() {
        // Reported with each success or error callback and in this command's log lines.
        return "UserCommand";
    }

}
