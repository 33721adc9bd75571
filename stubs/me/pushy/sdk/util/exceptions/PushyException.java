// Stand-in for the Pushy SDK's PushyException: a failed Pushy call.
package me.pushy.sdk.util.exceptions;

public class PushyException extends Exception {
}
