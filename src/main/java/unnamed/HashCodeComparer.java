package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public abstract class HashCodeComparer
  implements X500NameStyle
{
    @Override
    public int calculateHashCode(X500Name name)
    {
        // XOR makes the hash independent of entry order, which matches areEqual, where order does
        // not matter.
        int hashCodeValue = 0;

        RDN[] rdns = name.getRDNs();

        for (int i = 0; i != rdns.length; i++)
        {
            // Multi-valued entries contribute every pair from getTypesAndValues(); the others
            // contribute the single pair from getFirst().
            if (rdns[i].isMultiValued())
            {
                AttributeTypeAndValue[] atv = rdns[i].getTypesAndValues();
                for (int j = 0; j != atv.length; j++)
                {
                    hashCodeValue ^= atv[j].getType().hashCode();
                    hashCodeValue ^= hashOf(atv[j].getValue());
                }
            }
            else
            {
                hashCodeValue ^= rdns[i].getFirst().getType().hashCode();
                hashCodeValue ^= hashOf(rdns[i].getFirst().getValue());

            }
        }

        return hashCodeValue;
    }

    private int hashOf(ASN1Encodable value)
    {
        return IETFUtils.canonicalize(IETFUtils.valueToString(value)).hashCode();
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
    public boolean areEqual(X500Name name1, X500Name name2)
    {
        RDN[] rdns1 = name1.getRDNs();
        RDN[] rdns2 = name2.getRDNs();

        if (rdns1.length != rdns2.length)
        {
            return false;
        }

        boolean reverse = false;

        if (rdns1.length > 0 && (rdns1[0].getFirst() != null) && (rdns2[0].getFirst() != null))
        {
            // When the first entries differ, matching scans rdns2 from the end; otherwise it scans
            // from the start.
            reverse = !rdns1[0].getFirst().getType().equals(rdns2[0].getFirst().getType());
        }

        for (int i = 0; i != rdns1.length; i++)
        {
            // Each element of name1 must take a different element of name2. With equal lengths,
            // this succeeds only for a one-to-one pairing.
            if (!removeMatching(reverse, rdns1[i], rdns2))
            {
                return false;
            }
        }

        return true;
    }


    private boolean removeMatching(boolean reverse, RDN rdn, RDN[] rdns2)
    {
        if (reverse)
        {
            for (int i = rdns2.length - 1; i >= 0; i--)
            {
                if ((rdns2[i] != null) && (matches(rdn, rdns2[i])))
                {
                    // Nulling the slot marks it as used so it cannot match twice. This overwrites
                    // the array taken from name2.getRDNs().
                    rdns2[i] = null;
                    return true;
                }
            }
        }
        else
        {
            for (int i = 0; i != rdns2.length; i++)
            {
                if ((rdns2[i] != null) && (matches(rdn, rdns2[i])))
                {
                    rdns2[i] = null;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Override this to change how two entries are judged equal. areEqual uses it for every
     * pairing.
     */
    protected boolean matches(RDN rdn1, RDN rdn2)
    {
        return IETFUtils.rDNAreEqual(rdn1, rdn2);
    }


}
