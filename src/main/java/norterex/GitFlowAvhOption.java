/*
 * Boolean property type whose annotation gives the key gitflow.external.avh1.12, default true and
 * no restart needed; GitFlowConfig instantiates it.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescB;

class GitFlowAvhOption extends com.miratra.q.core.prop.@QPropDescB(key = "gitflow.external.avh1.12", def = true, needsRestart = false, desc = "Set the option to `false` to tell NorteRex that the externally used Git-Flow is not at least AVH edition 1.12 which supports e.g. the 'base' parameter.") BooleanProp {
}
