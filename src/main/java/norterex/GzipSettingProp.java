/*
 * Declares the boolean setting that enables GZIP for JSON requests, off by default.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

@QPropDescB( key = "json.enableGzip", def = false, desc = "Set to `true` to enable GZIP compression for JSON queries." , needsRestart = false)
class GzipSettingProp extends BooleanProp {

}
