package app.graph2;

import javax.annotation.Nullable;

/*
 * Exception used by graph package.
 */
public class GraphException extends RuntimeException {

public GraphException(@Nullable String message) {
	super(message);
}

/**
 * getMessage then returns an empty string rather than null.
 */
public GraphException() {
	this("");
}
}
