/*
 * Plain holder for one ImageTable row: getImageItemList fills it from columns 0 to 3, and
 * addImageItem writes it back. Every field must be non-null before an insert, since each column is
 * NOT NULL.
 */
package com.norbelor.ezygas.data;

public class ImageData {

	private String id;
	private String img_url;
	private String img_method;
	private String img_param;

	public String getId() {
		return id;
	}

	public String getImg_method() {
		return img_method;
	}

	public String getImg_param() {
		return img_param;
	}

	public String getImg_url() {
		return img_url;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImg_method(String img_method) {
		this.img_method = img_method;
	}

	public void setImg_param(String img_param) {
		this.img_param = img_param;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}

}
