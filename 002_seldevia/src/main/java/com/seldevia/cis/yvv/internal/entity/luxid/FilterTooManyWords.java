/*
 * Lowers the confidence of person and company entities whose word count is above a per-type limit;
 * entities of every other type are skipped. Nothing is removed from the map here, so acting on the
 * lowered confidence is left to filters that run later.
 */
package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.entity.EntityType;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Handles entities detected with too many words in them.
  */
class FilterTooManyWords implements Filter
{
   private static final int MAX_WORDS_IN_PERSON = 4;
   private static final int MAX_WORDS_IN_COMPANY = 5;
   private static final float WORD_PENALTY = 0.5f;
   
   public void filter(Map<EntityId, EditableEntity> entities /*in-out*/, Collection<EditableEntity> trash /*out*/)
   {
      for (Iterator<EditableEntity> entityIterator = entities.values().iterator(); entityIterator.hasNext();) {
         EditableEntity entity = entityIterator.next();
         
         int maxWords;
         if (entity.getType().equals(EntityType.BUILTIN_PERSON)) {
            maxWords = MAX_WORDS_IN_PERSON;
         }
         else if (entity.getType().equals(EntityType.BUILTIN_COMPANY)) {
            maxWords = MAX_WORDS_IN_COMPANY;
         }
         else {
            continue;
         }
         int wordCount = entity.getWords().length;
         if (wordCount > maxWords) {
            // The penalty grows with both occurrences and extra words. A person seen 4 times with
            // 6 words loses 4 * 0.5 * (6 - 4) = 4, which can take its confidence to zero or below.
            float penalty = entity.getOccurrenceCount() * WORD_PENALTY * (wordCount - maxWords);
            entity.setConfidence(entity.getConfidence() - penalty);

            if (Logger.DETAILED_LOGS_ENABLED && Logger.isDebugEnabled(Filter.class)) {
               Logger.logDebug(Filter.class,  entity.getPath() + " penalty for too many words in " + entity.getType() +
                                                                " (" + wordCount + " words" + ", penalty=" + penalty + ")" +
                                                                " => conf=" + entity.getConfidence());
            }
         }
      }
   }
}
