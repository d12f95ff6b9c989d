package tech.i4m.seederV2_sandalwood;

/**
 * Implemented by the activity that hosts the setup, product and diagnostics fragments. Each
 * fragment casts its activity to this in onAttach and hands it the JSON commands for the ECU.
 */
public interface MyFragmentToActivityHandler {
    void communicate(String jsonString);
}
