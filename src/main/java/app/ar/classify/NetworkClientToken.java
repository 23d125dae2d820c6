package app.ar.classify;

/**
 * Made before the indoor download's network client is built; it holds nothing.
 */
final class NetworkClientToken {
}
