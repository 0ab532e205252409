package app.pelrovio;

/**
 * Skill-point price of the next star, indexed ability*5 + stars already owned (0..4).
 * Rows: Mana Flow, Defender, Requital Power, Skilful Builder, Vortex Master.
 * Each next star of an ability costs more.
 */
public class AbilityTable {
	public static final int[] costs = {
		1, 2, 3, 5, 7, // Mana Flow
		1, 2, 3, 4, 6, // Defender
		1, 2, 4, 5, 7, // Requital Power
		1, 2, 3, 5, 7, // Skilful Builder
		1, 2, 3, 4, 6  // Vortex Master
	};
}
