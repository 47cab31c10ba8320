/*
 * Reads the analysis-listening section into an AnalysisListeningPlan of AnnotationListener
 * instances created by reflection from configured class names. parse walks every analysis-listener
 * element under the section and passes each class name to addAnalysisListener, which instantiates
 * a class only the first time its name is seen. The indexer listener is added last. A failure to
 * find, build or cast a listener class becomes a ConfigurationException.
 */
package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.service.internal.content.analysis.AnalysisListeningPlan;
import com.seldevia.cis.service.listening.AnnotationListener;
import com.seldevia.cis.service.listening.xplore.XPloreIndexerAnnotationListener;
import com.seldevia.cis.shared.config.ConfigurationException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parser of analysis listening section of the configuration
 * 
 * Creates an AnalysisListeningPlan
 */
class AnalysisListeningPlanParser extends PlanParser
{

	private static final String ANALYSIS_LISTENING_SECTION = "analysis-listening";
	private static final String ANALYSIS_LISTENER_ELEMENT = "analysis-listener";
	private static final String ANALYSIS_LISTENER_CLASS_ATTR = "class";

	AnalysisListeningPlanParser()
	{
		super(ANALYSIS_LISTENING_SECTION);
	}

	AnalysisListeningPlan parse(Element root) throws ConfigurationException
	{
		// Keyed by fully qualified class name, so a class listed twice, or the indexer listed
		// explicitly, yields one instance; for example, two elements naming the same class give
		// one map entry.
		Map<String, AnnotationListener> listenerMap = new HashMap<String, AnnotationListener>();

		// A null root (section absent) is allowed and yields a plan holding only the indexer
		// listener.
		if (root != null)
		{
			// getElementsByTagName matches descendants at any depth, not just direct children.
			NodeList listenerList = root.getElementsByTagName(ANALYSIS_LISTENER_ELEMENT);

			for (int i = 0; i < listenerList.getLength(); i++)
			{
				Element element = (Element)listenerList.item(i);

				parseAnalysisListener(element, listenerMap);
			}
		}

		// always add listener for indexing
		addAnalysisListener(XPloreIndexerAnnotationListener.class.getName(), listenerMap);

		// HashMap values come back in no defined order, so listener order need not follow the
		// configuration order.
		return new AnalysisListeningPlan(listenerMap.values());
	}

	private void parseAnalysisListener(Element element,
			Map<String, AnnotationListener> listenerMap) throws ConfigurationException
	{
		String listenerClass = getMandatoryAttributeValue(element, ANALYSIS_LISTENER_CLASS_ATTR);

		addAnalysisListener(listenerClass, listenerMap);
	}

	private void addAnalysisListener(String listenerClass,
			Map<String, AnnotationListener> listenerMap) throws ConfigurationException
	{
		// The check comes before loading, so a duplicate name never causes a second instantiation.
		if (listenerMap.containsKey(listenerClass) == false)
		{
			AnnotationListener listener = loadAnalysisListener(listenerClass);

			listenerMap.put(listenerClass, listener);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T loadAnalysisListener(String listenerClass) throws ConfigurationException
	{
		try
		{
			// Class.forName plus newInstance needs an accessible no-argument constructor; the
			// explicit cast turns a class that is not an AnnotationListener into a
			// ClassCastException, which is caught below.
			return (T)AnnotationListener.class.cast(Class.forName(listenerClass).newInstance());
		}
		catch (ClassNotFoundException e)
		{
			throwInvalidAnalysisListenerClassException(e);
		}
		catch (IllegalAccessException e)
		{
			throwInvalidAnalysisListenerClassException(e);
		}
		catch (InstantiationException e)
		{
			throwInvalidAnalysisListenerClassException(e);
		}
		catch (ClassCastException e)
		{
			throwInvalidAnalysisListenerClassException(e);
		}

		// Each catch calls a helper that always throws, but the compiler cannot see that, so a
		// return is still required here.
		assert (false) : "Not reachable";
		return null;
	}

	private void throwInvalidAnalysisListenerClassException(Exception cause)
			throws ConfigurationException
	{
		throw new ConfigurationException("Invalid analysis-listener class", cause);
	}

}
