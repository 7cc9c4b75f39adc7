package tv.federal.data.models

/**
 * A version as major.minor.patch, compared part by part by the splash's update check.
 */
class AppVersion(val major: Int, val minor: Int, val patch: Int)
