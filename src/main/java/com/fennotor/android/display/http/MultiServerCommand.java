/*
 * Splits one logical command into several JSON requests and merges their replies into one result.
 * run formats each entry of getApiPatterns into a URL and submits a JsonCommand for it through
 * HttpManager. Each child reports back to this object through the DataCallback<String> methods.
 * Replies are gathered by name in results, and once there are as many as there are patterns the
 * map goes to getMultiParser and the parsed value to the receiver. This command sends no request
 * of its own, so the single-request hooks are final and throw.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.api.MultiResponseParser;
import com.fennotor.android.display.api.ResponseParser;
import com.fennotor.android.display.data.DataCallback;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

public abstract class MultiServerCommand<T> extends ServerCommand<T> implements DataCallback<String> {
	private static final Logger logger = Logger.getInstance(MultiServerCommand.class);

	private DataCallback<T> receiver;
	/**
	 * Keyed by child command name; the count check in setResult relies on getApiPatterns returning
	 * the same entries on every call.
	 */
	private Map<String, String> results = new HashMap<String, String>();
	/**
	 * Fetched from the application singleton when this command is constructed, so the application
	 * has to be set up by then.
	 */
	private final HttpManager httpManager = DisplayApplication.getSingleton().getHttpManager();

	@Override
	public void setReceiver(DataCallback<T> callback) {
		this.receiver = callback;
	}

	private String buildUrl(String path) {
		// Patterns are format strings. For example, "/x/%s" with getPathParameters returning
		// {"42"} gives "/x/42"; with the default empty array, a pattern with no format specifiers
		// passes through unchanged, and a literal percent sign must be written "%%".
		return String.format(path, getPathParameters(path));
	}

	@Override
	public void run() {
		try {
			Map<String, String> patterns = getApiPatterns();
			// An exception, such as a format error in one pattern, is logged and ends the loop, so
			// later patterns are not submitted.
			for (Map.Entry<String, String> cmd : patterns.entrySet()) {
				logger.d("Submitting command ", cmd.getKey());
				httpManager.submit(createJsonCommand(cmd.getKey(), buildUrl(cmd.getValue())));
			}
		} catch (Exception e) {
			logger.e(e, "Exception making multi server request");
		}
	}

	@Override
	protected void addPostParameters(HttpPost post) {
	}

	protected ServerCommand createJsonCommand(String name, String url) {
		return new JsonCommand(name, url);
	}

	protected Object[] getPathParameters(String pattern) {
		return new Object[]{};
	}

	@Override
	public void onCommandError(String name, DataLoadException error) {
		logger.e(error, "Command failed:", name);
		// Records an empty string and forwards the error at once; unlike setResult, this path does
		// not run the completion check.
		setErrorResult(name, error);
	}

	private void setErrorResult(String name, DataLoadException error) {
		logger.d("Got result from command ", name);
		results.put(name, "");
		// Reported under this command's name, not the child's.
		receiver.onCommandError(getCommandName(), error);
	}

	@Override
	public void onCommandSuccess(String name, String data) {
		logger.d("Command success:", name);
		setResult(name, data);		
	}
	
	private void setResult(String name, String data) {
		logger.d("Got result from command ", name);
		results.put(name, data);
		try {
			logger.d("Number of results: " + results.size());
			// With three patterns, parsing runs when the third distinct name is stored; error
			// entries count too, and a child reporting twice only replaces its entry.
			if (results.size() >= getApiPatterns().size()) {
				MultiResponseParser<T> parser = getMultiParser();
				parser.putResults(results);
				T results = parser.parse();
				// Passes the name of the child whose reply completed the set.
				receiver.onCommandSuccess(name, results);
			}
		} catch (Exception e) {
			// Parser failures are wrapped in DataLoadException and reported under this command's
			// name.
			receiver.onCommandError(getCommandName(), new DataLoadException("Error parsing response", e));
		}
	}

	@Override
	protected final ResponseParser<T> getParser() {
		throw new UnsupportedOperationException("getParser is not supported, use getMultiParser");
	}

	@Override
	protected final boolean isAuthorized() {
		throw new UnsupportedOperationException("isAuthorized is not supported");
	}

	@Override
	protected final String getApiPattern() {
		throw new UnsupportedOperationException("getApiPattern is not supported, use getApiPatterns");
	}

	protected abstract MultiResponseParser<T> getMultiParser();

	protected abstract Map<String, String> getApiPatterns();

	private class JsonCommand extends MasheryCommand<String> {
		private final String name;
		private final String url;

		public JsonCommand(String name, String url) {
			// Children report to the enclosing command, whose onCommandSuccess and onCommandError
			// collect their replies.
			setReceiver(MultiServerCommand.this);
			this.name = name;
			this.url = url;
		}

		@Override
		protected String getApiPattern() {
			// Returns the fully formatted URL from buildUrl rather than an unfilled pattern.
			return url;
		}

		@Override
		protected ResponseParser<String> getParser() {
			return new RawResponseParser();
		}

		@Override
		public String getCommandName() {
			return name;
		}
		
		@Override
		protected Header[] getAllHeaders() {
			// Overrides OAuthCommand's empty default, so OAuthCommand.getRequest sets this as the
			// request's only header.
			return new Header[]{new BasicHeader("Accept", "application/json")};
		}
	}
}
