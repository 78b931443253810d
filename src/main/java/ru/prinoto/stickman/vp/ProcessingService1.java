package ru.prinoto.stickman.vp;

/**
 * ProcessingService declared once more so that it can run in its own process
 * (:remote2, see AndroidManifest.xml): ProcessingControlService can then run several jobs
 * side by side.
 */
public class ProcessingService1 extends ProcessingService {
}
