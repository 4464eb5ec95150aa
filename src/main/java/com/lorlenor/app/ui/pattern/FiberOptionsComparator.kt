package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.FiberTypes

internal class FiberOptionsComparator : Comparator<String> {
   // Fibers not listed in FiberTypes.ALL sort after the known ones.
   public override fun compare(a: String, b: String): Int {
      val ia: Int = FiberTypes.ALL.indexOf(a);
      // Unknown fibers tie at 100, which keeps them behind known ones only while ALL holds under
      // 100 entries.
      val idxA: Int = if (ia >= 0) ia else 100;
      val ib: Int = FiberTypes.ALL.indexOf(b);
      val idxB: Int = if (ib >= 0) ib else 100;
      return compareValues(idxA, idxB);
   }
}
