// Stand-in for the ad SDK's app-open ad: there is no ad network here, so none is ever loaded and this
// is never made. Type only.
package openad

/** A loaded app-open ad. */
class OpenAdHandle
