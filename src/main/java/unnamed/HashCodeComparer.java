package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class HashCodeComparer
  implements uid
{
    @Override
    public int a(tid CroutApply)
    {
        // XOR makes the hash independent of entry order, which matches c, where order does not
        // matter.
        int iCodeHash = 0;

        t79[] K = CroutApply.n();

        for (int i = 0; i != K.length; i++)
        {
            // Entries where o() is true contribute every pair from n(); the others contribute the
            // single pair from l().
            if (K[i].o())
            {
                q90[] EECert = K[i].n();
                for (int j = 0; j != EECert.length; j++)
                {
                    iCodeHash ^= EECert[j].m().hashCode();
                    iCodeHash ^= hashOf(EECert[j].n());
                }
            }
            else
            {
                iCodeHash ^= K[i].l().m().hashCode();
                iCodeHash ^= hashOf(K[i].l().n());

            }
        }

        return iCodeHash;
    }

    private int hashOf(d1 value)
    {
        return p85.e(p85.i(value)).hashCode();
    }


  /**
     * Makes a shallow copy of a Hashtable.
     *
     * @param map original Hashtable
     * @return copied Hashtable
     */
    public static Hashtable copyOf(Hashtable map)
    {
        Hashtable h = new Hashtable();
        Enumeration e = map.keys();
        Object k;

        while (e.hasMoreElements())
        {
            k = e.nextElement();
            h.put(k, map.get(k));
        }

        return h;
    }

    @Override
    public boolean c(tid a, tid b)
    {
        t79[] sAlpha = a.n();
        t79[] sBeta = b.n();

        if (sAlpha.length != sBeta.length)
        {
            return false;
        }

        boolean a_to_b = false;

        if (sAlpha.length > 0 && (sAlpha[0].l() != null) && (sBeta[0].l() != null))
        {
            // When the first entries differ, matching scans sBeta from the end; otherwise it scans
            // from the start.
            a_to_b = !sAlpha[0].l().m().equals(sBeta[0].l().m());
        }

        for (int i = 0; i != sAlpha.length; i++)
        {
            // Each element of a must take a different element of b. With equal lengths, this
            // succeeds only for a one-to-one pairing.
            if (!removeMatching(a_to_b, sAlpha[i], sBeta))
            {
                return false;
            }
        }

        return true;
    }


    private boolean removeMatching(boolean start, t79 s, t79[] sBeta)
    {
        if (start)
        {
            for (int i = sBeta.length - 1; i >= 0; i--)
            {
                if ((sBeta[i] != null) && (matches(s, sBeta[i])))
                {
                    // Nulling the slot marks it as used so it cannot match twice. This overwrites
                    // the array taken from b.n().
                    sBeta[i] = null;
                    return true;
                }
            }
        }
        else
        {
            for (int i = 0; i != sBeta.length; i++)
            {
                if ((sBeta[i] != null) && (matches(s, sBeta[i])))
                {
                    sBeta[i] = null;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Override this to change how two entries are judged equal. c uses it for every pairing.
     */
    protected boolean matches(t79 a, t79 b)
    {
        return p85.g(a, b);
    }


}
