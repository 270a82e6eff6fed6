/*
 * Immutable outcome of a file upload: whether it succeeded, a message, and the HTTP status, which
 * is boxed and so may be null.
 */
package com.fenmemex.commons.fileutils.http;

public class FileUploadResponse {
	private final boolean uploaded;
	private final String message;
	private final Integer status;

	public FileUploadResponse(boolean uploaded, String message, Integer status) {
		this.uploaded = uploaded;
		this.message = message;
		this.status = status;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public String getMessage() {
		return message;
	}

	public Integer getStatus() {
		return status;
	}
}
