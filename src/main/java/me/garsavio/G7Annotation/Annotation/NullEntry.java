package me.garsavio.G7Annotation.Annotation;

/**
 * LoginRequired's default entry: no login entry class was configured.
 */
public final class NullEntry {
}
