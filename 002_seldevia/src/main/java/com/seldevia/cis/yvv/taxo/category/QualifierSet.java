/*
 * Declares a set of qualifiers attached to a category reference, together with an evaluation
 * policy. The policy says whether all qualifiers or any one of them must hold. The policy enum
 * accepts several textual aliases per constant and parses them through a shared static lookup.
 */
package com.seldevia.cis.yvv.taxo.category;

import com.seldevia.cis.yvv.taxo.TreeDefinitionException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the qualifier set, that is associated with the certain cagetory reference
 */
public interface QualifierSet
{
    /**
     * Scanning policy for qualifiers
     */
    public enum EvaluationPolicy
    {
        ALL_QUALIFIERS("all", "and"),
        ANY_QUALIFIER("any", "or");

        /**
         * The holder class lets the enum constructors fill the map before the enum's own static
         * fields would exist.
         */
        private static class EvalPoliciesMap
        {
            private static final Map<String, EvaluationPolicy> EVAL_POLICIES
                     = new HashMap<String, EvaluationPolicy>();
        }

        private final String m_name;

        /**
         * The first name becomes the canonical getName value, and every name is registered as an
         * alias. For example, ANY_QUALIFIER maps both "any" and "or" and reports "any". With no
         * names, names[0] throws even when assertions are disabled.
         */
        private EvaluationPolicy(String... names)
        {
            assert names.length != 0;
            m_name = names[0];
            for (String name : names)
            {
                EvalPoliciesMap.EVAL_POLICIES.put(name, this);
            }
        }

        public String getName()
        {
            return m_name;
        }

        /**
         * The lookup is an exact, case-sensitive key match. Unknown names and null both miss and
         * raise a TreeDefinitionException.
         */
        public static EvaluationPolicy parseEvaluationPolicy(String evalPolicyName)
                throws TreeDefinitionException
        {
            final EvaluationPolicy policy = EvalPoliciesMap.EVAL_POLICIES.get(evalPolicyName);
            if (policy == null)
                throw new TreeDefinitionException("Unknown qualifier evaluation policy " + evalPolicyName);
            return policy;
        }
    }

    public void add(Qualifier qualifier);

    public Collection<Qualifier> getQualifiers();

    public void setEvaluationPolicy(EvaluationPolicy evaluationPolicy);

    public EvaluationPolicy getEvaluationPolicy();
}
