package ru.renmeto.ecgmob.api.responses;

/**
 * Fields are filled by JSON deserialization, which is why unused warnings are suppressed.
 */
@SuppressWarnings("unused")
public class CommentResponse extends Response {
	/**
	 * The comment returned by the server.
	 */
	String comment;

	public String getComment() {
		return comment;
	}
}
