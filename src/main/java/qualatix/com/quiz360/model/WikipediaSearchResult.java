package qualatix.com.quiz360.model;

import com.google.gson.annotations.SerializedName;

import retrofit2.http.Query;

/**
 * Only private fields and no accessors; each field is tagged with SerializedName and a response key.
 */
public class WikipediaSearchResult {

	@SerializedName("query")
	private Query query;
	
	@SerializedName("batchcomplete")
	private String result;
}
