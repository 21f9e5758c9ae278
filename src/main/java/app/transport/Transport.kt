/*
 * Declares Transport as an interface with no members.
 */
package app.transport

interface Transport
