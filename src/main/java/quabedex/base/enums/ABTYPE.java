/*
 * Classifies the script command that calls an action block into one of a fixed set of block kinds.
 * getInstance lowercases the command, resolves it to a SCRIPT_COMMAND constant by name, and maps
 * it through a switch in which global and local variants share one kind; input that cannot be
 * resolved yields UNKNOWN.
 */
package quabedex.base.enums;

import java.util.Locale;

import quabedex.base.misc.EmptyChecks;

//-----------------------------------------------------------------------------------------------------------------------------//

/**
 * <p>
 * Action Block Type
 * <p>
 * Type of Action Block
 */

//-----------------------------------------------------------------------------------------------------------------------------//
public enum ABTYPE
{
  START,
  TIMEOUT,
  RESUME,
  CMPL,
  CHANGELANGUAGE,
  BACK,
  INIT,
  PREASSERTION,
  CONTINUE,
  /**
   * Returned by getInstance for empty input, for names matching no SCRIPT_COMMAND constant, and
   * for constants the switch does not map.
   */
  UNKNOWN;

  //-----------------------------------------------------------------------------------------------------------------------------//
  /**
   * returns the ABTYPE depending on the script command that calls the action block
   * 
   * @param pstrSCRIPTCOMMAND
   *          the script command that calls the action block
   * 
   * @return
   *   initialized ABTYPE
   */
  public static ABTYPE getInstance(final String pstrSCRIPTCOMMAND)
  {
    if(EmptyChecks.anyEmpty(pstrSCRIPTCOMMAND))
    {
      return UNKNOWN;
    }

    SCRIPT_COMMAND cmd = null;
    
    try
    {
      // Locale.ROOT lowercasing matches the lowercase constant names under any default locale, so
      // "GlobalBackActionBlock" resolves to globalbackactionblock and then BACK; an unknown name
      // makes valueOf throw.
      cmd = SCRIPT_COMMAND.valueOf(pstrSCRIPTCOMMAND.toLowerCase(Locale.ROOT));
    }
    catch(final Exception pobjException)
    {
      pobjException.printStackTrace();
    }
    
    // cmd is null here only when valueOf threw above.
    if(cmd == null)
    {
      return UNKNOWN;
    }
    
    switch(cmd)
    {
      case backactionblock:
      case globalbackactionblock:
        return BACK;
        
      case changelanguageactionblock:
        return CHANGELANGUAGE;
        
      case cmplactionblock:
        return CMPL;
        
      case continueactionblock:
      case globalcontinueactionblock:
        return CONTINUE;
        
      case globalinitactionblock:
      case initactionblock:
        return INIT;
        
      case globalpreassertionactionblock:
      case preassertionactionblock:
        return PREASSERTION;

      case resumeactionblock:
        return RESUME;
        
      case startactionblock:
        return START;
        
      case timeoutactionblock:
        return TIMEOUT;
        
      default:
        return UNKNOWN;
    }
  }
}
//-----------------------------------------------------------------------------------------------------------------------------//
