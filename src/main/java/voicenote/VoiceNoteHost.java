package voicenote;

/** The screen a voice-note sheet is shown on. */
public interface VoiceNoteHost {
    /** The player left the sheet to type a message instead. */
    void typeInstead();
}
