/*
 * Overrides both header-text accessors, so this subclass keeps its text in its own field, not
 * GameData's.
 */
package qualatix.com.quiz360.model;

public class GameListHeader extends GameData {
    private String headerText;

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }


}
