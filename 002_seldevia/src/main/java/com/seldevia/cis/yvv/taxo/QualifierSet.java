/*
 * Declares a collection of qualifiers with a policy saying whether all or any of them must hold; a
 * policy is parsed from text through a name map that is filled as the enum constants are built.
 */
package com.seldevia.cis.yvv.taxo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public interface QualifierSet
{
    public void add(Qualifier queries);

    public Collection<Qualifier> getQualifiers();

    public void setEvaluationPolicy(EvaluationPolicy queries);
    
    public EvaluationPolicy getEvaluationPolicy();

    public enum EvaluationPolicy
    {
        ALL_QUALIFIERS("all", "and"),
        ANY_QUALIFIER("any", "or");

        /**
         * Every listed name, the first included, maps to this constant, so "all" and "and" both
         * parse to ALL_QUALIFIERS; getName returns the first name.
         */
        private EvaluationPolicy(String... names)
        {
            assert(names.length != 0);

            m_name = names[0];
            for (String name : names)
                EvalPoliciesMap.EVAL_POLICIES.put(name, this);
            }

        public String getName()
        {
            return m_name;
        }

        public static EvaluationPolicy parseEvaluationPolicy(String evalPolicyName) throws TreeDefinitionException
        {
            // The lookup is an exact, case-sensitive match, so "ALL" or a null name both throw.
            EvaluationPolicy evalPolicy = EvalPoliciesMap.EVAL_POLICIES.get(evalPolicyName);
            if (evalPolicy == null)
                throw new TreeDefinitionException("Unknown qualifier evaluation policy " + evalPolicyName);
            else
                return evalPolicy;
        }

        private final String m_name;

        private static class EvalPoliciesMap
        {
            private static final Map<String, EvaluationPolicy> EVAL_POLICIES = new HashMap<String, EvaluationPolicy>();
        }
    }
}
