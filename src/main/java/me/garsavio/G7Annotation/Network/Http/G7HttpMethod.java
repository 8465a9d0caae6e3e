/*
 * Enumerates the four HTTP methods GET, POST, DELETE and PUT.
 */
package me.garsavio.G7Annotation.Network.Http;

public enum G7HttpMethod {
	GET,
	POST,
	DELETE,
	PUT
}
