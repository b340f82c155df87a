/*
 * Keeps a list of rectangles that describe a region and edits it by adding, subtracting or joining
 * rectangles. A cost model decides when to merge rectangles into one bounding box and when to keep
 * them apart or split them. Edges are inclusive, since Area and RectCost add one to each span, and
 * a top of -1 marks a rectangle as empty. Add, Sub and Join walk the list with a ListIterator and
 * rewrite it in place. The static helpers do the geometry, and the private CostValue methods price
 * each choice.
 */
package com.telverel.wps;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class RectAlgebra {

    /**
     * Live list of the region's rectangles. Add and Join store the caller's Rect object itself
     * here, and GetRectList hands out this same list.
     */
    private List<Rect> m_listRect;

    // static method group that manipulate Rect struct
    public static void SetRectNull(Rect rect)
    {
        // Only top is changed, so the other three edges keep their old values; IsNullRect checks
        // top alone.
        rect.top = -1;
    }
    static public boolean IsNullRect(Rect rect)
    {
        return -1 == rect.top;
    }
    public static void MergeRect(Rect rectDest, Rect rectSrc)
    {
        // An empty destination takes the source's edges as they are. Otherwise each edge widens to
        // the outer of the two, which gives the bounding box. Example with left,top,right,bottom:
        // (0,0,9,3) merged with (10,0,19,3) gives (0,0,19,3).
        if (IsNullRect(rectDest)) {
            rectDest.left = rectSrc.left;
            rectDest.top = rectSrc.top;
            rectDest.right = rectSrc.right;
            rectDest.bottom = rectSrc.bottom;
        } else {
            if (rectSrc.left < rectDest.left) {
                rectDest.left = rectSrc.left;
            }
            if (rectSrc.top < rectDest.top) {
                rectDest.top = rectSrc.top;
            }
            if (rectSrc.right > rectDest.right) {
                rectDest.right = rectSrc.right;
            }
            if (rectSrc.bottom > rectDest.bottom) {
                rectDest.bottom = rectSrc.bottom;
            }
        }
    }
    public static boolean IsSubsetRect(Rect rectSubset, Rect rectSuperset) {
        // Inclusive on all four sides, so two equal rectangles are each a subset of the other; Add
        // and Join therefore treat an exact duplicate as already covered.
        return (rectSubset.left >= rectSuperset.left &&
                rectSubset.top >= rectSuperset.top &&
                rectSubset.right <= rectSuperset.right &&
                rectSubset.bottom <= rectSuperset.bottom);
    }
    public static boolean IsValueInRange(int value, int rangeMin, int rangeMax)
    {
        return ((rangeMin <= value) && (value <= rangeMax));
    }
    public static boolean IsRectOverlap(Rect rectA, Rect rectB) {
        // Two spans overlap when either one's start lies inside the other, with inclusive ranges,
        // so rectangles that share only an edge row or column count as overlapping. Example:
        // columns 10..19 and 0..10 pass the X test because 10 lies in 0..10.
        boolean bXOverlap = false;
        boolean bYOverlap = false;

        // Assume the middle edges
        // +-----
        // W   H |
        // - +---+----
        // ^ |   |   |
        // H | B |   |
        // | +-|-+ A |
        // v |   |   |
        // - +---+   |
        // W |       |
        // -+---------
        // W:Width; H:Height
        bXOverlap = IsValueInRange(rectA.left, rectB.left, rectB.right) ||
                IsValueInRange(rectB.left, rectA.left, rectA.right);
        bYOverlap = IsValueInRange(rectA.top, rectB.top, rectB.bottom) ||
                IsValueInRange(rectB.top, rectA.top, rectA.bottom);
        return bXOverlap && bYOverlap;
    }
    /**
     * Splits the part of rectSrc outside rectSub into up to four pieces written into Result. The
     * top and bottom pieces are full-width bands; the left and right pieces cover only the rows
     * both rectangles share. A piece with no room is set null. Example: src (0,0,9,9) minus sub
     * (3,4,6,7) gives top rows 0..3, bottom rows 8..9, left columns 0..2 and right columns 7..9,
     * both side pieces on rows 4..7.
     */
    static public void SubBySplitRect(Rect rectSrc, Rect rectSub, SplitRectResult Result)
    {
        // Top
        if (IsValueInRange(rectSub.top, rectSrc.top + 1, rectSrc.bottom)) {
            Result.rectTop.top = rectSrc.top;
            Result.rectTop.bottom = rectSub.top - 1;
            Result.rectTop.left = rectSrc.left;
            Result.rectTop.right = rectSrc.right;
        } else {
            SetRectNull(Result.rectTop);
        }

        // Bottom
        if (IsValueInRange(rectSub.bottom, rectSrc.top, rectSrc.bottom - 1)) {
            Result.rectBottom.top = rectSub.bottom + 1;
            Result.rectBottom.bottom = rectSrc.bottom;
            Result.rectBottom.left = rectSrc.left;
            Result.rectBottom.right = rectSrc.right;
        } else {
            SetRectNull(Result.rectBottom);
        }

        // Left
        if (IsValueInRange(rectSub.left, rectSrc.left + 1, rectSrc.right)) {
            // The side pieces start at or below rectSub.top and end at or above rectSub.bottom, so
            // they never share a row with the top or bottom band.
            Result.rectLeft.top = Math.max(rectSrc.top, rectSub.top);
            Result.rectLeft.bottom = Math.min(rectSrc.bottom, rectSub.bottom);
            Result.rectLeft.left = rectSrc.left;
            Result.rectLeft.right = rectSub.left - 1;
        } else {
            SetRectNull(Result.rectLeft);
        }

        // Right
        if (IsValueInRange(rectSub.right, rectSrc.left, rectSrc.right - 1)) {
            Result.rectRight.top = Math.max(rectSrc.top, rectSub.top);
            Result.rectRight.bottom = Math.min(rectSrc.bottom, rectSub.bottom);
            Result.rectRight.left = rectSub.right + 1;
            Result.rectRight.right = rectSrc.right;
        } else {
            SetRectNull(Result.rectRight);
        }
    }
    /**
     * Returns false and leaves resultRect untouched when the rectangles do not overlap; otherwise
     * it writes their intersection. Example: columns 0..9 and 5..14 give left 5, because only
     * rect2.left lies in 0..9, and right 9, because only rect1.right lies in 5..14. When both
     * tests for an edge pass, the two edges are equal.
     */
    public static boolean OverlapRects(Rect resultRect, Rect rect1, Rect rect2)
    {
        if (!IsRectOverlap(rect1, rect2)) {
            return false;
        }

        if (IsValueInRange(rect1.left, rect2.left, rect2.right)) {
            resultRect.left = rect1.left;
        }
        if (IsValueInRange(rect2.left, rect1.left, rect1.right)) {
            resultRect.left = rect2.left;
        }
        if (IsValueInRange(rect1.top, rect2.top, rect2.bottom)) {
            resultRect.top = rect1.top;
        }
        if (IsValueInRange(rect2.top, rect1.top, rect1.bottom)) {
            resultRect.top = rect2.top;
        }
        if (IsValueInRange(rect1.right, rect2.left, rect2.right)) {
            resultRect.right = rect1.right;
        }
        if (IsValueInRange(rect2.right, rect1.left, rect1.right)) {
            resultRect.right = rect2.right;
        }
        if (IsValueInRange(rect1.bottom, rect2.top, rect2.bottom)) {
            resultRect.bottom = rect1.bottom;
        }
        if (IsValueInRange(rect2.bottom, rect1.top, rect1.bottom)) {
            resultRect.bottom = rect2.bottom;
        }
        return true;
    }
    public static int Area(Rect rect)
    {
        // Inclusive edges: columns 0..9 and rows 0..3 give 10 * 4 = 40.
        return (rect.bottom-rect.top+1) * (rect.right-rect.left+1);
    }
	
    /**
     * The width sets RectCost's per-row overhead to width / 128, using integer division.
     */
    public void SetFrameBufWidth(int nFrameBufWidth)
    {
        m_nFrameBufWidth = nFrameBufWidth;
    }

    /**
     * Adds rect to the region. It merges rect with an entry whenever their bounding box prices
     * lower than keeping both; rect itself is widened by each merge and is what gets stored.
     */
    public void Add(Rect rect)
    {
        ListIterator<Rect> li = m_listRect.listIterator(0);
        while (li.hasNext()) {
            Rect rectEntry = li.next();

            // rect is already covered by an entry, so the list is unchanged and rect is not
            // stored.
            if (IsSubsetRect(rect, rectEntry)) {
                return;
            }

            if (IsSubsetRect(rectEntry, rect)) {
                // Drop rectEntry
                li.remove();
                continue;
            }

            // MergedCost prices the bounding box without growing rect; only an accepted merge does.
            CostValue costMerged = MergedCost(rect, rectEntry);

            CostValue costSeparated = SeparatedCost(rect, rectEntry);
            // Example with frame width 1024: rect (0,0,9,3) and entry (10,0,19,3) cost 80 and
            // (20+8)*4 = 112 merged, against (40+40)*2 = 160 and (72+72)*2 = 288 apart. 80/160 *
            // 112/288 is about 0.19, below 1, so they merge.
            if (costMerged.lessThan(costSeparated)) {
                MergeRect(rect, rectEntry);
                li.remove(); // Drop rectEntry

                // MergeRect(rect, rectEntry) might change rect, we have to restart
                li = m_listRect.listIterator(0);
            }
        }

        // Reached after a pass with no merge, so no remaining entry contains rect or lies inside
        // it.
        m_listRect.add(rect);
    }
    /**
     * Removes rect's area from the region. Entries inside rect are dropped. Any other overlapping
     * entry is either split into its pieces outside rect or, when splitting prices higher, reset
     * to the bounding box of those pieces.
     */
    public void Sub(Rect rect)
    {
        SplitRectResult Result = new SplitRectResult();

        ListIterator<Rect> li = m_listRect.listIterator(0);
        while (li.hasNext()) {
            Rect rectEntry = li.next();
            if (!IsRectOverlap(rectEntry, rect)) {
                continue;
            }

            if (IsSubsetRect(rectEntry, rect)) {
                li.remove();
                continue;
            }

            SubBySplitRect(rectEntry, rect, Result);

            CostValue costSeparated = SeparatedCost(Result);
            // Example with frame width 1024: entry (0,0,9,9) minus (3,4,6,7) gives pieces costing
            // 40+20+12+12 = 84 and 72+36+44+44 = 196, times 4 pieces = 336 and 784, against the
            // entry's 100 and 180. The product of the ratios is far above 1, so the entry becomes
            // the pieces' bounding box, here (0,0,9,9) again.
            CostValue costRect = RectCost(rectEntry);
            // The pieces replace the entry: the first in its place, the others added after it.
            if (costSeparated.lessThan(costRect)) {
                ReplaceBySplitRect(li, Result);
            } else {
                // Nulling first lets MergeRect copy the first non-null piece whole, so the entry
                // ends up as the bounding box of the pieces alone.
                SetRectNull(rectEntry);

                if (!IsNullRect(Result.rectTop)) {
                    MergeRect(rectEntry, Result.rectTop);
                }

                // Left and right share the same rows; both are merged, so neither side is lost.
                if (!IsNullRect(Result.rectLeft)) {
                    MergeRect(rectEntry, Result.rectLeft);
                }
                if (!IsNullRect(Result.rectRight)) {
                    MergeRect(rectEntry, Result.rectRight);
                }

                if (!IsNullRect(Result.rectBottom)) {
                    MergeRect(rectEntry, Result.rectBottom);
                }
            }
        }
    }
    /**
     * Adds rect so that it alone covers its area. Entries inside rect are dropped, overlapping
     * entries are cut down to their parts outside it, and rect is appended; unlike Add, no cost is
     * weighed.
     */
    public void Join(Rect rect)
    {
        SplitRectResult Result = new SplitRectResult();

        ListIterator<Rect> li;

        // Phase 1: check containment and remove existed
        li = m_listRect.listIterator(0);
        while (li.hasNext()) {
            Rect rectEntry = li.next();

            if (IsSubsetRect(rect, rectEntry)) {
                // Already covered by an entry, so rect is not stored. Entries dropped earlier in
                // this pass lay inside rect and so inside that entry, and they stay dropped.
                return;
            }
            if (IsSubsetRect(rectEntry, rect)) {
                li.remove();
            }
        }

        // Phase 2: remove intersection of added rect and existed
        li = m_listRect.listIterator(0);
        while (li.hasNext()) {
            Rect rectEntry = li.next();
            if (!IsRectOverlap(rect, rectEntry)) {
                continue;
            }

            // The pieces replace the entry: the first in its place, the others added after it.
            RectAlgebra.SubBySplitRect(rectEntry, rect, Result);
            ReplaceBySplitRect(li, Result);
        }

        // Phase 3: insert the added rect
        m_listRect.add(rect);
    }

    /**
     * Puts the non-null pieces of Result in place of li's current entry; copies, since Result is
     * reused. Added pieces come before the cursor, so the walk does not visit them.
     */
    private static void ReplaceBySplitRect(ListIterator<Rect> li, SplitRectResult Result)
    {
        boolean bSet = false;
        for (Rect piece : new Rect[] { Result.rectTop, Result.rectLeft, Result.rectRight, Result.rectBottom }) {
            if (IsNullRect(piece))
                continue;
            // Pieces go in the fixed order top, left, right, bottom. If every piece is null, the
            // current entry is left as it is.
            if (bSet)
                li.add(new Rect(piece));
            else
                li.set(new Rect(piece));
            bSet = true;
        }
    }

    public void Clear()
    {
        m_listRect.clear();
    }

    /**
     * final only blocks overriding. The list itself is returned, so callers see the live region
     * and can change it.
     */
    public final List<Rect> GetRectList()
    {
        return m_listRect;
    }

    /**
     * Package-private. Starts with an empty list and a frame width of 1024 for the cost model.
     */
    RectAlgebra()
    {
        m_listRect = new ArrayList<Rect>();
		m_nFrameBufWidth = 1024;
    }
	
	/**
	 * Two prices for one way of covering an area: nTransCost is the pixel count, and nShowCost is
	 * rows weighted by width plus a per-row overhead.
	 */
	private class CostValue {
		int nTransCost;
		int nShowCost;
		CostValue() {
			nTransCost = 0;
			nShowCost = 0;
		}
		/**
		 * Compares the product of the two ratios, this over cost, in float, and returns true when
		 * it is below 1. Example: 80/160 * 112/288 is about 0.19, so true; a gain on one price can
		 * outweigh a loss on the other.
		 */
		boolean lessThan(CostValue cost) {
       		return ((float)nTransCost / cost.nTransCost) * 
				nShowCost / cost.nShowCost < 1.0f;
    	}
	};

	/**
	 * Holds the four pieces of one split. Sub and Join each allocate one and reuse it for every
	 * entry, which is why ReplaceBySplitRect copies the pieces out.
	 */
	class SplitRectResult {
		Rect rectTop = new Rect(), rectLeft = new Rect(), rectRight = new Rect(), rectBottom = new Rect();
	};
	
	/**
	 * Scales the fixed per-row cost in RectCost; the default is 1024.
	 */
	private int m_nFrameBufWidth;
	
	private CostValue RectCost(Rect rect)
	{
	    CostValue ret = new CostValue();
	    int nWidth = rect.right - rect.left + 1;
	    int nHeight = rect.bottom - rect.top + 1;
	    ret.nTransCost = nWidth * nHeight;
	    // Each row costs its width plus frame width / 128. With 1024, a 10 by 4 rectangle has show
	    // cost (10 + 8) * 4 = 72 and transfer cost 40.
	    int nScanShowCost = (nWidth + m_nFrameBufWidth / 128);
	    ret.nShowCost = nScanShowCost * nHeight;
	    return ret;
	}
private	CostValue MergedCost(Rect rectA, Rect rectB)
	{
		// Prices a copy, so neither argument changes; only Add's accepted merge widens rect.
		Rect rectMerged = new Rect(rectA);
		MergeRect(rectMerged, rectB);
	    return RectCost(rectMerged);
	}
private	CostValue SeparatedCost(Rect rectA, Rect rectB)
	{
	    CostValue ret = new CostValue();

	    CostValue costA = RectCost(rectA);
	    CostValue costB = RectCost(rectB);

	    // Doubling the sum charges for keeping two rectangles instead of one, so a merge can win
	    // even when the bounding box covers extra pixels.
	    ret.nTransCost = (costA.nTransCost + costB.nTransCost ) * 2;
	    ret.nShowCost = (costA.nShowCost + costB.nShowCost) * 2;

	    return ret;
	}
private	CostValue SeparatedCost(SplitRectResult Result)
	{
	    CostValue ret = new CostValue(), tmp;
	    
	    int nRectCount = 0;
	    
	    if (!IsNullRect(Result.rectTop)) {
	        tmp = RectCost(Result.rectTop);
	        ret.nTransCost += tmp.nTransCost;
	        ret.nShowCost += tmp.nShowCost;
	        nRectCount++;
	    }
	    if (!IsNullRect(Result.rectLeft)) {
	        tmp = RectCost(Result.rectLeft);
	        ret.nTransCost += tmp.nTransCost;
	        ret.nShowCost += tmp.nShowCost;
	        nRectCount++;
	    }
	    if (!IsNullRect(Result.rectRight)) {
	        tmp = RectCost(Result.rectRight);
	        ret.nTransCost += tmp.nTransCost;
	        ret.nShowCost += tmp.nShowCost;
	        nRectCount++;
	    }
	    if (!IsNullRect(Result.rectBottom)) {
	        tmp = RectCost(Result.rectBottom);
	        ret.nTransCost += tmp.nTransCost;
	        ret.nShowCost += tmp.nShowCost;
	        nRectCount++;
	    }

	    // Scaling by the piece count charges more as there are more pieces: four pieces cost four
	    // times their sum, while one piece costs just its own price.
	    ret.nTransCost *= nRectCount;
	    ret.nShowCost *= nRectCount;
	    return ret;
	}
}
