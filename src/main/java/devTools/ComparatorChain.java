/*
 * Orders Merchant objects by a list of comparators tried in turn, so each later comparator only
 * breaks ties left by the earlier ones.
 */
package devTools;

import com.app.model.Merchant;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ComparatorChain implements Comparator {
    private List<Comparator<Merchant>> comparators;

    @SafeVarargs
    public ComparatorChain(Comparator<Merchant>... comparators) {
        this.comparators = Arrays.asList(comparators);
    }

    /**
     * Returns the first non-zero result; with no comparators, or when all of them tie, the pair
     * counts as equal.
     */
    public int compareAll(Merchant o1, Merchant o2) {
        for (Comparator<Merchant> comparator : comparators) {
            int result = comparator.compare(o1, o2);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    @Override
    public int compare(Object o, Object t1) {
        return compareAll((Merchant) o,(Merchant) t1);
    }
}
