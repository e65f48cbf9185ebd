/*
 * Empty step data object that SMSMeta.getStepData returns as a new instance.
 */
package com.selnotor.di.trans.steps.sms;

import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class SMSData
  extends BaseStepData
  implements StepDataInterface
{
}
