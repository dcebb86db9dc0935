package qualatix.com.quiz360.model;

import d6.c_2;

import retrofit2.http.Query;

/**
 * Only private fields and no accessors; each field is tagged with c_2 and a response key.
 */
public class WikipediaSearchResult {

	@c_2("query")
	private Query query;
	
	@c_2("batchcomplete")
	private String result;
}
