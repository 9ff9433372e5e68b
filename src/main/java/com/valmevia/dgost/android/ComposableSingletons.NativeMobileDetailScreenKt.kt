package com.valmevia.dgost.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances, each registered under its fixed composer group key.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$NativeMobileDetailScreenKt` {
    /**
     * The first argument is the composer group key for this lambda, and it must stay the same from
     * one build to the next so that recomposition finds the same slot. Changing the key drops the
     * remembered state inside the lambda. The second argument, false, turns off tracking of
     * captured values, so this lambda must not read any captured state that changes.
     */
    internal val lambda_1 = composableLambdaInstance(1325656341, false, NativeMobileDetailScreenLambda1) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The cast fixes the receiver scope. A LazyItemScope lambda can only be passed where a list
     * item body is expected, and a RowScope lambda does not fit there.
     */
    internal val lambda_2 = composableLambdaInstance(-231790366, false, NativeMobileDetailScreenLambda2) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_3 = composableLambdaInstance(361698305, false, NativeMobileDetailScreenLambda3) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_4 = composableLambdaInstance(-566739069, false, NativeMobileDetailScreenLambda4) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_5 = composableLambdaInstance(1782600554, false, NativeMobileDetailScreenLambda5) as Function3<RowScope, Composer, Int, Unit>
    /**
     * A Function2 has no receiver scope, so the composable content is called with only a Composer
     * and the changed-flags Int.
     */
    internal val lambda_6 = composableLambdaInstance(294469734, false, NativeMobileDetailScreenLambda6) as Function2<Composer, Int, Unit>
    internal val lambda_7 = composableLambdaInstance(530639557, false, NativeMobileDetailScreenLambda7) as Function2<Composer, Int, Unit>
    internal val lambda_8 = composableLambdaInstance(766809380, false, NativeMobileDetailScreenLambda8) as Function2<Composer, Int, Unit>
    internal val lambda_9 = composableLambdaInstance(1452819016, false, NativeMobileDetailScreenLambda9) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_10 = composableLambdaInstance(-1933213009, false, NativeMobileDetailScreenLambda10) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_11 = composableLambdaInstance(1723519468, false, NativeMobileDetailScreenLambda11) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_12 = composableLambdaInstance(1828125038, false, NativeMobileDetailScreenLambda12) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_13 = composableLambdaInstance(34683907, false, NativeMobileDetailScreenLambda13) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This is the only ColumnScope entry, so only a column-style slot can take it. Passing it as
     * row or item content fails the cast at the point of use.
     */
    internal val lambda_14 = composableLambdaInstance(98250446, false, NativeMobileDetailScreenLambda14) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_15 = composableLambdaInstance(720307991, false, NativeMobileDetailScreenLambda15) as Function2<Composer, Int, Unit>
    /**
     * Each key has to be unique within this object. Reusing a key from another entry would make
     * the two lambdas share a composer group.
     */
    internal val lambda_16 = composableLambdaInstance(930685970, false, NativeMobileDetailScreenLambda16) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_17 = composableLambdaInstance(-929290689, false, NativeMobileDetailScreenLambda17) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_18 = composableLambdaInstance(-454592848, false, NativeMobileDetailScreenLambda18) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_19 = composableLambdaInstance(946786637, false, NativeMobileDetailScreenLambda19) as Function2<Composer, Int, Unit>
    internal val lambda_20 = composableLambdaInstance(2088669370, false, NativeMobileDetailScreenLambda20) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_21 = composableLambdaInstance(-1578333828, false, NativeMobileDetailScreenLambda21) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_22 = composableLambdaInstance(-1136046472, false, NativeMobileDetailScreenLambda22) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_23 = composableLambdaInstance(-567516326, false, NativeMobileDetailScreenLambda23) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_24 = composableLambdaInstance(-1534804660, false, NativeMobileDetailScreenLambda24) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_25 = composableLambdaInstance(2069737133, false, NativeMobileDetailScreenLambda25) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_26 = composableLambdaInstance(662344669, false, NativeMobileDetailScreenLambda26) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_27 = composableLambdaInstance(459352251, false, NativeMobileDetailScreenLambda27) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_28 = composableLambdaInstance(-568809436, false, NativeMobileDetailScreenLambda28) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_29 = composableLambdaInstance(156612294, false, NativeMobileDetailScreenLambda29) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The entries are created eagerly when the object first loads. Each one needs its
     * NativeMobileDetailScreenLambda instance to be ready at that point, or the value would be
     * null.
     */
    internal val lambda_30 = composableLambdaInstance(-300665717, false, NativeMobileDetailScreenLambda30) as Function2<Composer, Int, Unit>
}
