/*
 * Carries thirteen string values from the constructor to the getters unchanged. Nothing is parsed,
 * trimmed or checked, so numbers such as Lat and Lon stay text, and a null argument comes back as
 * null. The class has no setters, so a row's values can't change after it is built.
 */
package br.com.fenledex.ouvirvoce;

/*Uma linha da lista de ocorrências (Relatorios), na ordem das colunas da consulta*/
public
class ItemListView
{
   private
   String ID, Protocolo, Data, Hora_Inicial, Cidade, Bairro, Rua, Numero, Referencia, Motivo, Lat, Lon, Posicao;

   /**
    * Every parameter is a String, so swapping two arguments at a call site (Lat and Lon, say)
    * still compiles and goes unnoticed. The argument order must match this parameter order.
    */
   public
   ItemListView( String ID, String Protocolo, String Data, String Hora_Inicial, String Cidade, String Bairro, String Rua,
                 String Numero, String Referencia, String Motivo, String Lat, String Lon, String Posicao )
   {
      this.ID = ID;
      this.Protocolo = Protocolo;
      this.Data = Data;
      this.Hora_Inicial = Hora_Inicial;
      this.Cidade = Cidade;
      this.Bairro = Bairro;
      this.Rua = Rua;
      this.Numero = Numero;
      this.Referencia = Referencia;
      this.Motivo = Motivo;
      this.Lat = Lat;
      this.Lon = Lon;
      this.Posicao = Posicao;
   }

   public String getID() { return ID; }

   public String getProtocolo() { return Protocolo; }

   public String getData() { return Data; }

   public String getHora_Inicial() { return Hora_Inicial; }

   public String getCidade() { return Cidade; }

   public String getBairro() { return Bairro; }

   public String getRua() { return Rua; }

   public String getNumero() { return Numero; }

   public String getReferencia() { return Referencia; }

   public String getMotivo() { return Motivo; }

   public String getLat() { return Lat; }

   public String getLon() { return Lon; }

   public String getPosicao() { return Posicao; }
}
