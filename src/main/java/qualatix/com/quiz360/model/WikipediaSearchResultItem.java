/*
 * Holds one article's ID, title, text and image URL, read and written through plain accessors that
 * do no checking.
 */
package qualatix.com.quiz360.model;

public class WikipediaSearchResultItem {

	/**
	 * Fields are package-private, so model-package code can set them without the setters; strings
	 * default to null and the ID to 0.
	 */
	long articleID;
	String articleTitle;
	String articleText;
	String imageUrl;
	
	public long getArticleID() {
		return articleID;
	}
	public String getArticleText() {
		return articleText;
	}
	public String getArticleTitle() {
		return articleTitle;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setArticleID(long articleID) {
		this.articleID = articleID;
	}
	public void setArticleText(String articleText) {
		this.articleText = articleText;
	}
	public void setArticleTitle(String articleTitle) {
		this.articleTitle = articleTitle;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	
}
