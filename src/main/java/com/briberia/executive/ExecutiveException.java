/*
 * Checked exception for executive failures, with the four usual constructors that pass message and
 * cause straight to Exception.
 */
package com.briberia.executive;

public class ExecutiveException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExecutiveException() {
    }
    
    
    public ExecutiveException(String message) {
        super(message);
    }

    
    public ExecutiveException(Throwable cause) {
        super(cause);
    }

    
    public ExecutiveException(String message, Throwable cause) {
        super(message, cause);
    }
}
