/*
 * Declares an empty public final class with no fields, methods or behaviour.
 */
package nl.raltezo.android.fractals;

public final class EngineActivity$7$$ExternalSyntheticBackport0 {
}
