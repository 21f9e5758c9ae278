/*
 * Network request type; it declares no members.
 */
package network

class NetworkRequest
