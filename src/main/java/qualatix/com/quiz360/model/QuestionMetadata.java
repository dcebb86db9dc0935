/*
 * Groups an id and two link strings as public fields with no accessors.
 */
package qualatix.com.quiz360.model;

public class QuestionMetadata {
    public int id;
    public String youtube;
    public String wikilink;
}
