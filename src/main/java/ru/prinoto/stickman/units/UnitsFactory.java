package ru.prinoto.stickman.units;

/**
 * Makes units by the "type" attribute of a model.xml unit tag. No type, or an unknown one, gives a
 * plain unit.
 */
public class UnitsFactory {

	public static enum TYPE {
		UNIT, HANDLER, SPEECH_BUBBLE
	}

	public static Unit createInstance(String type, Frame frame) {
		if (SpeechBubble.TYPE_NAME.equals(type)) {
			return new SpeechBubble(frame);
		}
		return new Unit(frame);
	}
}
