package com.fennotor.android.display.data;

import com.fennotor.android.display.http.RepairResult;

/**
 * Exception that is thrown when data cannot be loaded either from the database or via the network.
 * There is an optional status code attached that can provide details as to what caused the exception.
 */
public class DataLoadException extends Exception
{
    
    /**
     * The HTTP response code.
     *
     */
    private final int responseCode;

    /**
     * The repair status.
     *
     */
    private final RepairResult status;

    /**
     * Creates a new data load exception.
     *
     * @param message the exception message
     */
    public DataLoadException(final String message)
    {
        super(message);
        
        // Zero means no HTTP response code was attached.
        responseCode = 0;
        
        // Null status means no repair requirement.
        status = null;
    }

    /**
     * Creates a new data load exception.
     *
     * @param message the exception message
     * @param cause   the cause of the exception
     */
    public DataLoadException(final String message, final Throwable cause)
    {
        super(message, cause);
        
        responseCode = 0;
        
        status = null;
    }
    
    /**
     * Creates a new data load exception.
     *
     * @param statusCode the http response code
     * @param message    the exception message
     */
    public DataLoadException(final int statusCode, final String message)
    {
        super(message);
        
        // Carries the server's HTTP status so callers can tell failure kinds apart.
        responseCode = statusCode;
        
        status = null;
    }

    /**
     * Creates a new data load exception.
     *
     * @param statusCode the http response code
     * @param message    the exception message
     * @param cause      the cause of the exception
     */
    public DataLoadException(final int statusCode, final String message, final Throwable cause)
    {
        super(message, cause);
        
        responseCode = statusCode;
        
        status = null;
    }
    
    /**
     * Construct a data load exception with a new repair requirement.
     * 
     * @param repair_status the repair requirement
     */
    public DataLoadException(final int http_response, final RepairResult repair_status, final String msg)
    {
        // Only this constructor attaches a RepairResult; all others leave the status null.
        super(msg);
        
        responseCode = http_response;
        
        status = repair_status;
    }

    /**
     * @return the responseCode
     */
    public int getResponseCode()
    {
        return responseCode;
    }
    
    /**
     * @return the status
     */
    public RepairResult getStatus()
    {
        return status;
    }
}
