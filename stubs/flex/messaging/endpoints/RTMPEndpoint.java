// Stand-in for the broker's RTMP endpoint, which no package registry serves. It is the served
// AMF endpoint (AMF over HTTP, with polling for server push) under the RTMP endpoint's name,
// so that our endpoints run in the broker; it adds nothing.
package flex.messaging.endpoints;

public class RTMPEndpoint extends AMFEndpoint
{
}
