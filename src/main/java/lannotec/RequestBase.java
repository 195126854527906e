/*
 * Abstract base with no members, extended by VideoListRequest.
 */
package lannotec;

public abstract class RequestBase {
}
