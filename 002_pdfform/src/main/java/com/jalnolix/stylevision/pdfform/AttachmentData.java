/*
 * Holds one attachment's Base64 content, target name and source URL. Null marks a value that is
 * not set, and each value has its own package-private getter and setter.
 */
package com.jalnolix.stylevision.pdfform;

class AttachmentData 
{
	private String base64Str = null;
	private String targetName = null;
	private String sourceUrl = null;
	
	String getBase64Data() {
		return base64Str;
	}

	void setBase64Data(String base64Str) {
		this.base64Str = base64Str;
	}

	String getTargetName() {
		return targetName;
	}

	void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	String getSourceUrl() {
		return sourceUrl;
	}

	void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}
}
