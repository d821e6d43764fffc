// Stand-in for the ad SDK's banner and native ad types: there is no ad network here, so nothing is
// ever filled and these are never made. Types only.
package adkit

/** A filled banner view. */
class Banner

/** Loads native ads. */
class AdLoader
