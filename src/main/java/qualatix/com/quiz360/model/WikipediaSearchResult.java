package qualatix.com.quiz360.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Only private fields and no accessors; each field is tagged with SerializedName and a response key.
 */
public class WikipediaSearchResult {

	@SerializedName("query")
	private JsonObject query;
	
	@SerializedName("batchcomplete")
	private String result;
}
