// Stand-in for the application's xmlsender tool, which is not part of this project: it only
// prints the command it was given.
public class xmlsender
{
  public static void main(String[] args)
  {
    System.out.println("xmlsender stand-in: " + String.join(" ", args));
  }
}
