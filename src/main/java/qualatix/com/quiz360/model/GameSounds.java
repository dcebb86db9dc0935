package qualatix.com.quiz360.model;

/**
 * Declares no fields or methods, so it carries no state.
 */
public class GameSounds {
}
