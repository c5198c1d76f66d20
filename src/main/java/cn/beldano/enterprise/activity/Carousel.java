package cn.beldano.enterprise.activity;

/**
 * One picture of the apps tab's carousel; imageUrl holds a drawable resource id as text.
 */
public class Carousel {
	private String imageUrl;

	public String getImageUrl() {
		return imageUrl;
	}
}
