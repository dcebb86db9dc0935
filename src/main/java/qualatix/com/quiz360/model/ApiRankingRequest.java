package qualatix.com.quiz360.model;

/**
 * Object sent to server to get the rank of the user; only the token is sent.
 */
public class ApiRankingRequest extends ApiBaseRequest {
}
